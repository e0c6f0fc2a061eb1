// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.setting;

import java.util.ArrayList;

public class SettingsValidationErrors extends ArrayList<String> {
}
