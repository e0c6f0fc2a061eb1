/*
 * Declares one contract whose implementations deliver downloaded content into a given destination
 * file.
 */
package com.talralio.plugins.bbsdkmanager.internal

interface Downloader {
    public void download(File dest)
}
