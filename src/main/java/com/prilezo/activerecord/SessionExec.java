/*
 * Callback that is given a Session to run its work.
 */
package com.prilezo.activerecord;

public interface SessionExec {
    void call( Session sess );
}
