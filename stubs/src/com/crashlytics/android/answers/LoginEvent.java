// Stand-in for the Answers analytics SDK (Fabric): a Login event.
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {
}
