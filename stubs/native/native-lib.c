/*
 * Stand-in for the program's native glue that ReflectorWrapper loads as libnative-lib. The
 * stand-in engine, libreflector, already holds everything the wrapper calls, so this is empty.
 */
