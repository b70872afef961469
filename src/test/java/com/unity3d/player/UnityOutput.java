package com.unity3d.player;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What the UnityPlayer stand-in prints while a block runs: the messages Unity would receive.
 */
public final class UnityOutput {

    public static String capture(Runnable block) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            block.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }
}
