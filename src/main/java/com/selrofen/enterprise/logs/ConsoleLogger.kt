package com.selrofen.enterprise.logs

/** A debug logging implementation that prints to the console (logcat). */
class ConsoleLogger : VerboseDebugTree()
