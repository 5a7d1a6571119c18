/*
 * Single-method hook that the dialog cancel listeners call when a connect prompt is abandoned.
 */
package com.sytatra.airserverconnect.controller;

interface CancelCallback
{
    void onCancelled();
}
