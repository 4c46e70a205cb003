/*
 * Reads destinations through DestinationConfigFactory from system properties named in the class
 * comment's form, with tenant "archive_tenant". A value holding only jdbcUrl yields empty user and
 * password. A missing property, or one without jdbcUrl, must throw with the full property name in
 * the message.
 */
package kd.bos.archive.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.archive.AccountContext;

/**
 * The destination of a sync config's region, read from the setting {@code <tenant>_archive.sync.destination.<region>}.
 */
public class DestinationConfigFactoryTest {

	@Before
	public void setUp() {
		AccountContext.set();
	}

	@Test
	public void destinationWithoutUserOrPasswordConnectsWithEmptyOnes() {
		System.setProperty("archive_tenant_archive.sync.destination.plain", "jdbcUrl=jdbc:postgresql://localhost:5432/x");
		DestinationConfig config = DestinationConfigFactory.getDestinationConfig("plain");
		assertEquals("jdbc:postgresql://localhost:5432/x", config.getJdbcUrl());
		assertEquals("", config.getUsername());
		assertEquals("", config.getPassword());
	}

	@Test
	public void regionWithoutDestinationOrJdbcUrlFailsNamingTheSetting() {
		// The value is newline-separated key=value pairs with no jdbcUrl key.
		System.setProperty("archive_tenant_archive.sync.destination.nourl", "username=u\nppword=p");
		// "nowhere" has no property at all, while "nourl" has one without a URL.
		for (String region : new String[] {"nowhere", "nourl"}) {
			try {
				DestinationConfigFactory.getDestinationConfig(region);
				fail(region);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("archive_tenant_archive.sync.destination." + region));
			}
		}
	}
}
