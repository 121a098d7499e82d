// Stand-in for the Answers analytics SDK (Fabric): a SignUp event.
package com.crashlytics.android.answers;

public class SignUpEvent extends PredefinedEvent<SignUpEvent> {
}
