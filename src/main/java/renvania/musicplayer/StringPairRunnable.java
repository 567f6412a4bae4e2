package renvania.musicplayer;

/**
 * run does nothing. The two strings are only carried for a subclass that overrides run.
 */
class StringPairRunnable implements Runnable {
    String path, name;

    public StringPairRunnable(String path, String name) {
        this.path = path;
        this.name = name;
    }

    @Override
    public void run() {
    }
}
