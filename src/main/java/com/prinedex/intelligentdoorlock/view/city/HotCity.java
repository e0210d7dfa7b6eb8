package com.prinedex.intelligentdoorlock.view.city;

/**
 *Describe:热门城市
 */
public class HotCity {
}
