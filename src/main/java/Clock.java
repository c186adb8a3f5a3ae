/**
 * Time in milliseconds that can run, pause and restart. The root clock reads the system time; a
 * child clock reads its parent, so it stands still while the parent is paused. The time is
 * sampled once a frame by tick, and now returns that sample.
 */
final class Clock {
    private final Clock parent;
    private boolean running;
    // time gathered before the current run
    private int base;
    // source time when the current run started
    private int startedAt;
    private int time;

    Clock(Clock parent) {
        this.parent = parent;
        // The root clock runs from the start; a child clock waits for start.
        if (parent == null) {
            start();
        }
    }

    private int source() {
        return parent == null ? (int) System.currentTimeMillis() : parent.now();
    }

    void tick() {
        time = running ? base + source() - startedAt : base;
    }

    int now() {
        return time;
    }

    void start() {
        if (!running) {
            startedAt = source();
            running = true;
        }
    }

    void pause() {
        if (running) {
            base += source() - startedAt;
            running = false;
        }
    }

    void stop() {
        pause();
    }

    // back to zero, waiting for start
    void reset() {
        running = false;
        base = 0;
        time = 0;
    }
}
