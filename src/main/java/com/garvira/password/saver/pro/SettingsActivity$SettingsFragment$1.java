package com.garvira.password.saver.pro;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

class SettingsActivity$SettingsFragment$1 extends TypeToken<ArrayList<HashMap<String, Object>>> {
}
