/*
 * Creates a new Random the first time a thread calls get, then returns that same one on every
 * later get from that thread.
 */
package app.random;

import java.util.Random;

// 每个线程一个 Random
public final class RandomStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
