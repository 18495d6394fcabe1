package com.selsania.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PreferenceEnumTest {

	@Test
	public void equalsValueMatchesOnlyItsOwnKey() {
		assertTrue(PreferenceEnum.PREF_BITRATE_KEY.equalsValue(PreferenceEnum.PREF_BITRATE_KEY.getValue()));
		assertFalse(PreferenceEnum.PREF_BITRATE_KEY.equalsValue(PreferenceEnum.PREF_AUDIO_BITRATE_KEY.getValue()));
		assertFalse(PreferenceEnum.PREF_BITRATE_KEY.equalsValue(null));

		// Two preferences sharing a key would overwrite each other.
		Set<String> keys = new HashSet<String>();
		for (PreferenceEnum pref : PreferenceEnum.values())
			assertTrue(pref + " shares its key", keys.add(pref.getValue()));
		assertEquals(23, keys.size());
	}
}
