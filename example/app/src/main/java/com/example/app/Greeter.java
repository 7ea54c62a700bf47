package com.example.app;

/** Nothing here to hook. */
public class Greeter {
    /**
     * Public, static and no-argument, so callApp calls it and prints the returned class.
     */
    public static String greet() {
        return "hello";
    }
}
