/*
 * Lets the player edit either the player name or the phone number held in static RankScreen
 * fields, using a one-field MIDP form. show builds a fresh form, registers this object as its
 * command listener and puts it on screen, so commandAction only runs after show. OK copies the
 * text into RankScreen, Back discards it, and both return the display to GameMidlet.engine and
 * drop the form references.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class NameInputForm implements CommandListener {

    private Form form;
    private TextField inputField;
    private Command okCommand;
    private Command backCommand;
    /**
     * True while the form edits the name and false for the phone number; commandAction reads it to
     * pick which RankScreen field to write.
     */
    private boolean nameMode;

    public final void show(boolean inputName) {
        nameMode = inputName;

        if (inputName) {
            form = new Form("请输入姓名");
            // Holds at most 10 characters; constraint 0 is TextField.ANY, and the current value
            // pre-fills the field.
            inputField = new TextField("姓名", RankScreen.playerName, 10, 0);
        } else {
            form = new Form("请输入手机号码");
            // Holds up to 15 characters with constraint 3, which is TextField.PHONENUMBER.
            inputField = new TextField("手机号", RankScreen.phoneNumber, 15, 3);
        }

        form.append(inputField);
        // Types 4 and 2 are Command.OK and Command.BACK; priority 0 ranks OK ahead of Back.
        okCommand = new Command("确定", 4, 0);
        backCommand = new Command("返回", 2, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // Commands are matched against the instances created in show; any other command does
        // nothing.
        if (cmd.equals(okCommand)) {
            if (nameMode) {
                RankScreen.playerName = inputField.getString();
            } else {
                RankScreen.phoneNumber = inputField.getString();
            }

            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.engine);
            inputField = null;
            okCommand = null;
            backCommand = null;
            form = null;
        } else if (cmd.equals(backCommand)) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.engine);
            inputField = null;
            okCommand = null;
            backCommand = null;
            form = null;
        }
    }
}
