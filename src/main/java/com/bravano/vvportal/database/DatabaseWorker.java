package com.bravano.vvportal.database;

/**
 * Database writes that the screens start, run on MyApplication's executor (the *Async methods) or
 * on the caller's thread (the *Sync methods).
 */
public class DatabaseWorker {
}
