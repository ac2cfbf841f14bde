/*
 * Stand-in for libSDSCi.so, the SD smart-card layer that MintChip.java loads before libMintChip.so.
 * The real layer talks to the card's hardware, which can't be had here. Nothing calls into it, so
 * this stand-in only has to exist as a library that System.loadLibrary("SDSCi") finds.
 */
