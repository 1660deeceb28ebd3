/*
 * Runs CheckModuleLicense6 with a seed, a licence code and freeNfrLicense=true against the sample
 * state. The licensed output must be false both for a 64-character hex code and for an empty code.
 */
package de.zendalio.starface6.module.core.helper;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class CheckModuleLicense6Test {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	private static Object licensed(String code) throws Exception {
		// The helper returns the licensed output as an Object, so the assertions compare it with a
		// boxed false.
		return Runner.run("CheckModuleLicense6", new SimpleLog("test"), "seed=module", "licenseCode=" + code, "freeNfrLicense=true")
				.getOutputs().get("licensed");
	}

	@Test
	public void theLicenceStandInRefusesAnyCodeAndAnEmptyOne() throws Exception {
		assertEquals(false, licensed("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"));
		assertEquals(false, licensed(""));
	}
}
