package com.bravano.vvportal.worker.network;

/**
 * Parses the server's replies (stubs/server/README.md): each is a JSON object
 * {"status": int, "time": server seconds, "data": ...}; status 1 is success.
 */
public class ResponseWorker {
}
