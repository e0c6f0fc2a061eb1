// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.setting;

import java.util.HashMap;

public class Settings extends HashMap<String, Object> {
}
