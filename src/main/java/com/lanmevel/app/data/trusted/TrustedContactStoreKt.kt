package com.lanmevel.app.data.trusted
