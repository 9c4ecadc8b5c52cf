/*
 * Checks that FileUtil.getFileTypeIcon chooses the icon from the extension after the last dot,
 * ignoring case, and gives the default icon when there is no extension, an empty one or an unknown
 * one.
 */
package com.alranix.quqibg.util;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FileUtilTest extends AppTest {

    @Test
    public void typeIconFollowsTheLowerCasedLastExtension() {
        assertEquals(R.drawable.ic_file_type_pdf, FileUtil.getFileTypeIcon("Report.PDF"));
        // Only the last extension counts, so "a.pdf.docx" gets the Word icon, not the PDF one.
        assertEquals(R.drawable.ic_file_type_word, FileUtil.getFileTypeIcon("a.pdf.docx"));
        assertEquals(R.drawable.ic_file_type_excel, FileUtil.getFileTypeIcon("b.xls"));
        assertEquals(R.drawable.ic_file_type_image, FileUtil.getFileTypeIcon("c.JPeG"));
        assertEquals(R.drawable.ic_file_type_video, FileUtil.getFileTypeIcon("d.mp4"));
        // A tar archive gets the same icon as a zip.
        assertEquals(R.drawable.ic_file_type_zip, FileUtil.getFileTypeIcon("e.tar"));
        assertEquals(R.drawable.ic_file_type_text, FileUtil.getFileTypeIcon("f.log"));
        assertEquals(R.drawable.ic_file_type_markdown, FileUtil.getFileTypeIcon("g.md"));
        assertEquals(R.drawable.ic_file_type_default, FileUtil.getFileTypeIcon("README"));
        assertEquals(R.drawable.ic_file_type_default, FileUtil.getFileTypeIcon("h."));
        assertEquals(R.drawable.ic_file_type_default, FileUtil.getFileTypeIcon("i.exe"));
    }
}
