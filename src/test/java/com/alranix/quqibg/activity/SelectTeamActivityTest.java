/*
 * Checks that a team picked from the other-team row becomes the destination of the upload. The
 * screen opens SelectTeamActivity, whose result is handed back by hand. The folder chosen
 * afterwards is in that team, and the file is stored at its root.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.view.View;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.alranix.quqibg.activity.SaveFileActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SelectTeamActivityTest extends AppTest {

    @Test
    public void teamPickedFromTheOthersBecomesTheSpaceTheFileGoesTo() {
        server.addAccount(PHONE, PWD, "张三");
        int current = server.addTeam(PHONE, "研发部", 2), other = server.addTeam(PHONE, "市场部", 2);
        server.addTeam(PHONE, "财务部", 2);
        server.setLastVisit(PHONE, current);
        ActivityController<SaveFileActivity> c = share("plan.docx", "docx");
        SaveFileActivity save = c.get();

        save.findViewById(R.id.relative_other_team).performClick();
        Intent pick = nextStarted();
        SelectTeamActivity teams = Robolectric.buildActivity(SelectTeamActivity.class, pick).setup().get();
        // Both teams other than the current one are listed, in the order they were added.
        assertEquals(Arrays.asList("市场部", "财务部"), visibleTexts(teams.findViewById(R.id.recycler_view)));
        tap(teams, "市场部");
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are delivered to save explicitly.
        shadowOf(save).receiveResult(pick, shadowOf(teams).getResultCode(), shadowOf(teams).getResultIntent());
        assertEquals("市场部", text(save, R.id.tv_other_team_name));
        assertEquals(View.VISIBLE, save.findViewById(R.id.iv_right3).getVisibility());

        save.findViewById(R.id.tv_sava_directory).performClick();
        tap(openDir(nextStarted()), "保存");
        c.newIntent(nextStarted());
        save(c);
        // Node 0 of the picked team receives the file, because the folder screen was saved at its
        // root.
        assertArrayEquals("docx".getBytes(), server.fileBytes(other, 0, "plan.docx"));
    }
}
