package com.garvira.password.saver.pro;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

class PasswordAdapter$PasswordViewHolder$1 extends TypeToken<ArrayList<HashMap<String, Object>>> {
}
