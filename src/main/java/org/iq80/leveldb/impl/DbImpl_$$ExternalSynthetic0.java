package org.iq80.leveldb.impl;

/* synthetic class */
public class DbImpl_$$ExternalSynthetic0
{
}
