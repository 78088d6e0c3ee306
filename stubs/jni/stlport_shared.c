/*
 * Stand-in for the C++ runtime library "stlport_shared" that JPEGLibEncoder loads before jpegwrap:
 * the jpegwrap stand-in is plain C and needs nothing from it, so this library is empty.
 */
