package com.alranix.quqibg.service;

import com.igexin.sdk.PushService;

/**
 * The service the push SDK runs in. All work is the SDK's, so the body is empty.
 */
public class MyGTPushService extends PushService {
}
