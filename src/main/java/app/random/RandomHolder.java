/*
 * Hands out whatever Random its own RandomStorage currently returns.
 */
package app.random;

import java.util.Random;

public final class RandomHolder extends RandomProvider {

    public final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        return storage.get();
    }
}
