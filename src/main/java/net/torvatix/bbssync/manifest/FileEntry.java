package net.torvatix.bbssync.manifest;

/** One asset file known to the server. */
public record FileEntry(String relPath, long size, String sha1) {}
