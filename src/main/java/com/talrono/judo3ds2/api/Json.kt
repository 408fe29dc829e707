package com.talrono.judo3ds2.api

import com.google.gson.Gson

/** This value as JSON (Gson). */
internal fun Any.toJson(): String = Gson().toJson(this)
