/*
 * Prints "b" parsed as base-16 (11) and 16 written in hex ("10").
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

public class Test {
    public static void main(String[] args) {
        String s = "b";
        int hex = Integer.parseInt(s, 16);
        System.out.println(hex);

        String hex2 = Integer.toHexString(16);
        System.out.println("hex=" + hex2);
    }
}
