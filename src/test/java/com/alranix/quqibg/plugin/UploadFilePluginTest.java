/*
 * Calls UploadFilePlugin's uploadAvatar action with a space id, a second value, a folder id and a
 * file path. It checks that the file's bytes land in that folder under the file's own name. A call
 * with only three arguments, and a path to a missing file, each get their own error answer,
 * appended after the first OK.
 */
package com.alranix.quqibg.plugin;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class UploadFilePluginTest extends PluginPage {

    @Test
    public void uploadsThePagesFileAndRefusesShortArgsOrAMissingFile() throws Exception {
        open();
        File file = new File(app().getCacheDir(), "报告.txt");
        Files.write(file.toPath(), "hello".getBytes());
        int folder = server.addFolder(quqi, 0, "文档");

        call("UploadFilePlugin", "uploadAvatar", "[" + quqi + ",1," + folder + ",\"" + file + "\"]");
        answered("the upload");
        assertEquals(Collections.singletonList("OK:\"OK\""), answers);
        assertArrayEquals("hello".getBytes(), server.fileBytes(quqi, folder, "报告.txt"));

        // Without the fourth argument the plugin answers an argument error instead of uploading.
        call("UploadFilePlugin", "uploadAvatar", "[" + quqi + ",1," + folder + "]");
        call("UploadFilePlugin", "uploadAvatar", "[" + quqi + ",1," + folder + ",\"" + file + ".gone\"]");
        assertEquals(Arrays.asList("OK:\"OK\"", "ERROR:\"参数错误!\"", "ERROR:\"文件不存在\""), answers);
    }
}
