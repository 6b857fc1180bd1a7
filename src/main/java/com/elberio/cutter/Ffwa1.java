/*
 * Loads a native library when the class initializes and exposes one lazily created instance whose
 * execute passes the arguments, prefixed with "ffmpeg", to a native call.
 */
package com.elberio.cutter;

import com.getkeepsafe.relinker.ReLinker;

public final class Ffwa1 {
    private static Ffwa1 instance = null;

    static {
        // Runs on first class use, so MainApp.context must already be set.
        ReLinker.force().recursively().loadLibrary(MainApp.context,"ffwaper");
	}

    private Ffwa1() {
        // Prevents instantiation
     }

    public static Ffwa1 getInstance() {
        if (instance == null) {
            instance = new Ffwa1();
        }
        return instance;
     }

    private native boolean r1u1(String[] command);

    public boolean execute(String args[]) {
        String[] argv = new String[args.length + 1];
        argv[0] = "ffmpeg";
        System.arraycopy(args, 0, argv, 1, args.length);
        return r1u1(argv);
     }
}
