/*
 * Unit test of GzData.getProvider, which maps the static SELECTED_PROVIDER to a market name and
 * throws GzMisMatchProviderException when none is selected; tearDown clears the static value so
 * later tests start unselected.
 */
package com.obvono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvono.lib.exceptions.GzMisMatchProviderException;

import org.junit.After;
import org.junit.Test;

public class GzDataTest {

	@After
	public void tearDown() {
		GzData.SELECTED_PROVIDER = 0;
	}

	@Test
	public void providerNamesTheSelectedMarket() throws Exception {
		int[] providers = {GzData.PROVIDER_SKT, GzData.PROVIDER_KT, GzData.PROVIDER_LGT, GzData.PROVIDER_MK};
		// Matched to providers by index.
		String[] names = {"skt", "olleh", "lguplus", "market"};
		for (int i = 0; i < providers.length; i++) {
			GzData.SELECTED_PROVIDER = providers[i];
			assertEquals(names[i], GzData.getProvider());
		}
	}

	@Test
	public void providerWithNoneSelectedThrows() {
		GzData.SELECTED_PROVIDER = 0;
		try {
			GzData.getProvider();
			fail("no provider is selected");
		} catch (GzMisMatchProviderException expected) {
		}
	}
}
