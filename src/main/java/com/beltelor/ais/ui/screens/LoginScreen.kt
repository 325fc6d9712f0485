package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.ui.components.AISCard
import com.beltelor.ais.ui.components.AISPrimaryButton
import kotlinx.coroutines.launch

/**
 * Sign-in and registration through SessionStore. onDone runs once a call succeeds, or on cancel.
 */
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val session by AISGraph.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(AuthMode.Login) }
    var method by remember { mutableStateOf(LoginMethod.Password) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    // Registration always takes an e-mail code; login takes one only by the code method.
    val usesCode = mode == AuthMode.Register || method == LoginMethod.Code
    // An empty required field keeps the submit button disabled, so it is never sent.
    val ready = email.isNotBlank() && when {
        mode == AuthMode.Register -> code.isNotBlank() && nickname.isNotBlank()
        usesCode -> code.isNotBlank()
        else -> password.isNotBlank()
    }

    AISCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (mode == AuthMode.Login) "登录 AIS" else "注册 AIS", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(mode == AuthMode.Login, { mode = AuthMode.Login }, label = { Text("登录") })
                FilterChip(mode == AuthMode.Register, { mode = AuthMode.Register }, label = { Text("注册") })
            }
            if (mode == AuthMode.Login) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(method == LoginMethod.Password, { method = LoginMethod.Password }, label = { Text("密码登录") })
                    FilterChip(method == LoginMethod.Code, { method = LoginMethod.Code }, label = { Text("验证码登录") })
                }
            }
            OutlinedTextField(email, { email = it.trim() }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
            if (usesCode) {
                OutlinedTextField(
                    code,
                    { code = it.trim() },
                    Modifier.fillMaxWidth(),
                    label = { Text("验证码") },
                    singleLine = true,
                    trailingIcon = {
                        // The code's purpose follows the mode, so a login code can't register.
                        TextButton(
                            onClick = { scope.launch { AISGraph.session.sendCode(email, if (mode == AuthMode.Login) "login" else "register") } },
                            enabled = email.isNotBlank() && !session.isWorking,
                        ) { Text("发送验证码") }
                    },
                )
            } else {
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            if (mode == AuthMode.Register) {
                OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
                OutlinedTextField(mobile, { mobile = it.trim() }, Modifier.fillMaxWidth(), label = { Text("手机号（选填）") }, singleLine = true)
                OutlinedTextField(inviteCode, { inviteCode = it.trim() }, Modifier.fillMaxWidth(), label = { Text("邀请码（选填）") }, singleLine = true)
            }
            // The server's or the network's message, until it is dismissed or the next call starts.
            session.message?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { AISGraph.session.dismissError() }) { Text("知道了") }
            }
            AISPrimaryButton(
                if (session.isWorking) "处理中…" else if (mode == AuthMode.Login) "登录" else "注册",
                onClick = {
                    scope.launch {
                        val done = when {
                            mode == AuthMode.Register -> AISGraph.session.register(email, code, nickname, mobile, inviteCode)
                            usesCode -> AISGraph.session.signInWithCode(email, code)
                            else -> AISGraph.session.signIn(email, password)
                        }
                        if (done) onDone()
                    }
                },
                enabled = ready && !session.isWorking,
            )
            TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("取消") }
        }
    }
}
