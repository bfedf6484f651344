package com.dradaria.com;

public class AccountManagerActivity extends DradaRiaBaseActivity {
}
