package org.iq80.leveldb.impl;

/* synthetic class */
public class Filename_$$ExternalSynthetic3 {
}
