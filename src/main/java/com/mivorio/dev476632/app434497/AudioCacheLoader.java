package com.mivorio.dev476632.app434497;

public class AudioCacheLoader {
}
