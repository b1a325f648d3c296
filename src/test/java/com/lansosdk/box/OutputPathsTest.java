/*
 * Plain JUnit tests, with no Robolectric runner. The first checks that OutputPaths makes paths
 * inside the configured temp dir, with their suffix and distinct base names. The second checks
 * that TimeRangeList serves its ranges in order, each as many times as its count.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputPathsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newPathsLandInTheTempDirWithTheirSuffix() throws Exception {
        File dir = new File(tmp.getRoot(), "out");
        LanSoEditorBox.setTempFileDir(dir.getPath());
        String a = OutputPaths.newPath("m4a");
        String b = OutputPaths.newWavPath();
        assertTrue(dir.isDirectory());
        // The part of the path up to its last slash must be exactly the temp dir.
        assertEquals(dir.getPath() + "/", a.substring(0, a.lastIndexOf('/') + 1));
        assertTrue(a.endsWith(".m4a") && !a.endsWith("..m4a"));
        assertTrue(b.endsWith(".wav"));
        // With suffixes removed, the two paths still differ.
        assertNotEquals(a.replace(".m4a", ""), b.replace(".wav", ""));
    }

    @Test
    public void timeRangesAreServedInOrderEachForItsCount() {
        TimeRangeList list = new TimeRangeList();
        list.addRange(1000, 2000, 2);
        list.addRange(0, 500, 1);      // a start at 0 is dropped
        list.addRange(3000, 4000, 1);
        // The first range has a count of 2, so two calls both return it; the zero-start range
        // never appears.
        assertEquals(1000, list.nextRange().startUs);
        assertEquals(2000, list.nextRange().endUs);
        assertEquals(3000, list.nextRange().startUs);
        assertNull(list.nextRange());
    }
}
