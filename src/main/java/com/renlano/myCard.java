/*
 * Pairs a card with a favorite flag that starts out false.
 */
package com.renlano;

public class myCard
{
    public CCard card = new CCard();
    public boolean favorita = false;
}
