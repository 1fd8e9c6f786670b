package com.seldetor.trace.network;

import com.seldetor.trace.api.model.Activate;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.api.model.Upgrade;

import j.z.t;

public interface ApiService {

    @j.z.f_2("/service/wei/getconfiginfo")
    e.a.f_2<Configs> getConfigs();

    @j.z.f_2("/service/wei/getupgradeinfo")
    e.a.f_2<Upgrade> getUpgrade();

    @j.z.f_2("/service/wei/registerkey")
    e.a.f_2<Activate> registerKey(@t("key") String key);
}
