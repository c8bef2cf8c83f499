package com.prilezo.activerecord;

/**
 * Define transction
 *
 */
public class Transaction {
}
