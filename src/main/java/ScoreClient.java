public final class ScoreClient {
    static int status;
    boolean running = true;

    public final void prepareRequest(int op) {
        status = 4;
    }
}
