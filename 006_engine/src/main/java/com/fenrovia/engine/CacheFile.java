/*
 * Holds the metadata of one cached file: its dimensions, etag, key, URL, checksum, message and an
 * expiry flag.
 */
package com.fenrovia.engine;

import java.io.File;

final class CacheFile {
  int width = 0;
  int height = 0;
  String etag = null;
  String key = null;
  String url = null;
  String message = null;
  boolean expired = false;
  File file = null;
  String checksum = null;
}
