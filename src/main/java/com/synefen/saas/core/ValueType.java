package com.synefen.saas.core;

/**
 * 值类型的基类
 */
public abstract class ValueType {
}
