/*
 * Stand-in for libDVBCodec, the maker's native video decoder, which is not rebuilt here.
 * MainActivity loads the library by name when its class initialises; the build compiles this
 * file to libDVBCodec.so so that the load succeeds. Nothing in it decodes.
 */
