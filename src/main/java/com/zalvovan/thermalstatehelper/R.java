package com.zalvovan.thermalstatehelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
