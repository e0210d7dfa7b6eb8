package com.prinedex.intelligentdoorlock.view.city;

/**
 *Describe:热门城市(MyFamilyActivity 只声明了 List<HotCity> 字段,未使用其成员)
 */
public class HotCity {
}
