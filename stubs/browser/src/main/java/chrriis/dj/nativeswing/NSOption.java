package chrriis.dj.nativeswing;

/**
 * Stand-in for the embedded native browser library: an option handed to a component when it is
 * built (see NSComponentOptions). Options are compared by identity; the name is for display only.
 */
public class NSOption {
    private final String name;

    public NSOption(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
