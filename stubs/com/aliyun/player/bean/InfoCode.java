// Replaces the Aliyun player SDK's info codes that the player reports.
package com.aliyun.player.bean;

public enum InfoCode { LoopingStart, CurrentPosition }
