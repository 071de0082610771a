package com.pingan.iobs.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsPropertiesFromClasspath() throws Exception {
		assertEquals("from-test-classpath", FileUtils.getProperties("iobs-test.properties").getProperty("iobs.sample"));
	}

	@Test
	public void createsNestedDirs() throws Exception {
		File dir = new File(tmp.getRoot(), "a/b/c");
		FileUtils.createDirs(dir.getPath());
		assertTrue(dir.isDirectory());
	}
}
