package com.elnebex.android.client.tasks;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Preloaded by MyApplicationAbstract.init, so that it is loaded on the thread that starts the app.
 */
public class JottaLinkedBlockingDeque<E> extends LinkedBlockingDeque<E> {
}
