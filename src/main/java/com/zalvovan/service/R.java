package com.zalvovan.service;

public final class R{
  private R(){}
}
