/*
 * Outcome of a text-entry dialog: either cancelled, or the entered text.
 */
package com.sytatra.airserverconnect.controller;

interface ConnectCallback
{
    void onCancelled();

    void onEntered(String text);
}
