/*
 * Checks that every resource id aapt generated matches the committed R class, reading R.java from
 * the aapt.r system property or target/aapt-r/R.java. The regex alternates class headers, which
 * set the current type, with int fields, each looked up by reflection in R's nested class of that
 * type. A field missing from R or holding another value fails, and a file with no fields at all
 * fails too.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * aapt 给每个资源的 id（target/aapt-r 里它生成的 R.java）必须与提交的 R 相同：
 * 漏钉或钉错的资源在这里失败。
 */
public class ResourceIdsTest {

	@Test
	public void aaptIdsEqualCommittedR() throws Exception {
		File f = new File(System.getProperty("aapt.r", "target/aapt-r/R.java"));
		String type = null;
		int n = 0;
		Matcher m = Pattern.compile("class (\\w+)|int (\\w+)=(0x[0-9a-f]+);")
				.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			String name = type + "." + m.group(2);
			int committed;
			try {
				// Nested classes are reached by their binary name, e.g. R$id, hence the "$" join.
				committed = Class.forName(R.class.getName() + "$" + type).getField(m.group(2)).getInt(null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("shipped but not in R: " + name);
			}
			// Integer.toHexString gives lowercase hex without a prefix, so the "0x" is cut from
			// the aapt value before comparing.
			assertEquals(name, Integer.toHexString(committed), m.group(3).substring(2));
			n++;
		}
		// Without this, a file the regex never matched would pass silently.
		assertTrue("no resource in " + f, n > 0);
	}
}
