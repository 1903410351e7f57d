/* Stand-in for the native library pgpiconv, which can't be had here: the app loads it and calls
 * nothing in it, so it is empty. */
