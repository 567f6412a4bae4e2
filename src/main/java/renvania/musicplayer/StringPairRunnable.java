package renvania.musicplayer;

/**
 * run does nothing. The two strings are only carried for a subclass that overrides run.
 */
class StringPairRunnable implements Runnable {
    String version, whatsNew;

    public StringPairRunnable(String version, String whatsNew) {
        this.version = version;
        this.whatsNew = whatsNew;
    }

    @Override
    public void run() {
    }
}
