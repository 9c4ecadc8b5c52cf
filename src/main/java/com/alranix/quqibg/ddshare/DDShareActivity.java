/*
 * Concrete activity that inherits all DingTalk callback handling unchanged.
 */
package com.alranix.quqibg.ddshare;

public class DDShareActivity extends BaseDDShareActivity {
}
