package com.garvira.password.saver.pro;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

class PasswordListType extends TypeToken<ArrayList<HashMap<String, Object>>> {
}
