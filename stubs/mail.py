# Stand-in for the mail host: Python's stdlib SMTP server on 127.0.0.1:587, offering neither
# STARTTLS nor AUTH; each mail it receives is appended to mail.log in the state folder.
import asyncore, os, smtpd

LOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'state', 'mail.log')


class Keeper(smtpd.SMTPServer):
    def process_message(self, peer, mailfrom, rcpttos, data, **kwargs):
        with open(LOG, 'ab') as f:
            f.write(('=== From %s To %s\n' % (mailfrom, ', '.join(rcpttos))).encode() + data + b'\n')


Keeper(('127.0.0.1', 587), None)
asyncore.loop()
