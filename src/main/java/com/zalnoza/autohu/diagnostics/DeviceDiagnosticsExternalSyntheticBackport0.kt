package com.zalnoza.autohu.diagnostics
